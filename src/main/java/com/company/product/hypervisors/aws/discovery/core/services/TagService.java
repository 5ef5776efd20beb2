/*
 * Reads every stored EC2 instance tag of one region through the shared resolver, matching on the
 * region attribute; any failure, errors included, is rethrown as TagServiceException.
 */
package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.TagServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.Tag;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Looks up the stored EC2 instance tags.
 */
@Service("AwsTagService")
public class TagService {

    @Autowired
    private GenericResolver gr;

    public List<Tag> getByRegion(Region region) throws TagServiceException {
        try {
            return gr.getMultipleByAttribute(Tag.class, null, "region", region);
        } catch (Throwable t) {
            // A failure gives no partial list: the caller sees only the exception.
            throw new TagServiceException(t);
        }
    }
}
