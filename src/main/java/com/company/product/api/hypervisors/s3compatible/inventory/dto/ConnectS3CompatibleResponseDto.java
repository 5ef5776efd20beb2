package com.company.product.api.hypervisors.s3compatible.inventory.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ConnectS3CompatibleResponseDto {

    private String endpoint;
}
