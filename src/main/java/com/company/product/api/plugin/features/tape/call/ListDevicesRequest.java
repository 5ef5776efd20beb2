/*
 * rescan is a boxed Boolean, so besides true and false it is null when never set. hostInfo names
 * the transporter whose devices are listed.
 */
package com.company.product.api.plugin.features.tape.call;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Lists the tape devices a transporter sees, rescanning its buses first when asked.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class ListDevicesRequest {

    private TransporterHostInfo hostInfo;
    private Boolean rescan;
}
