/*
 * Holds the settings for one outgoing email: recipients, subject, body, attachments, and whether
 * the body is HTML with an optional folder of resources to embed. Every setter returns the same
 * instance, so a request is built by chaining calls. The usual start is textEmail, followed by
 * setTo and the other setters. The html flag and resourcePath can only be changed through the
 * useHtml overloads, and no member switches html back to false.
 */
package com.company.product.services.notification.message.email.call;

import com.company.product.services.core.annotations.N;
import com.company.product.services.notification.message.email.dto.MessageAttachmentInfo;

import java.util.List;

public class SendEmailRequest {

    private String to;
    private String cc;
    private String replyTo;
    private String subject;
    private String message;
    private List<MessageAttachmentInfo> attachments;
    /**
     * Starts as false, which means plain text; only the useHtml overloads write it.
     */
    private boolean html;
    /**
     * Only useHtml(path) gives this a value; a plain-text request keeps it null.
     */
    private String resourcePath;

    /**
     * Sets only the subject and body, leaving to, cc, replyTo and attachments null and html false,
     * so the caller must chain setTo at least.
     */
    public static SendEmailRequest textEmail(String subject, String message){
        return new SendEmailRequest()
                .setSubject(subject)
                .setMessage(message);
    }

    /**
     * Message in HTML format, with resources embedded from the given path
     *
     * @param sourcePathForResourceEmbedding path of the resources to embed, may be null
     * @return SendEmailRequest object
     */
    public SendEmailRequest useHtml(@N String sourcePathForResourceEmbedding){
        this.html = true;
        this.resourcePath = sourcePathForResourceEmbedding;
        return this;
    }

    /**
     * Message in HTML format
     *
     * @return SendEmailRequest object
     */
    public SendEmailRequest useHtml(){
        this.html = true;
        // Clears any path left by an earlier useHtml(path) call, so whichever overload runs last
        // decides the path.
        this.resourcePath = null;
        return this;
    }

    public String getTo(){
        return to;
    }

    public SendEmailRequest setTo(String to){
        this.to = to;
        return this;
    }

    public String getCc(){
        return cc;
    }

    public SendEmailRequest setCc(String cc){
        this.cc = cc;
        return this;
    }

    public String getReplyTo(){
        return replyTo;
    }

    public SendEmailRequest setReplyTo(String replyTo){
        this.replyTo = replyTo;
        return this;
    }

    public String getSubject(){
        return subject;
    }

    public SendEmailRequest setSubject(String subject){
        this.subject = subject;
        return this;
    }

    public String getMessage(){
        return message;
    }

    public SendEmailRequest setMessage(String message){
        this.message = message;
        return this;
    }

    public List<MessageAttachmentInfo> getAttachments(){
        return attachments;
    }

    public SendEmailRequest setAttachments(List<MessageAttachmentInfo> attachments){
        // Stores the caller's list reference as is; the field stays null when this setter is never
        // called.
        this.attachments = attachments;
        return this;
    }

    public boolean isHtml(){
        return html;
    }

    public String getResourcePath(){
        return resourcePath;
    }
}
