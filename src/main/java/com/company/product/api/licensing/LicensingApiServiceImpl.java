package com.company.product.api.licensing;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class LicensingApiServiceImpl {
}
