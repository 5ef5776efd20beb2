/*
 * Plain record of an item's original identity and placement: its id, vid, name, three related vids
 * and three differential tracking settings, all held as nullable values. Lombok @Data gives it
 * getters, chained setters, equals, hashCode and toString over all nine fields.
 */
package com.company.product.api.hypervisors.vmware.inventory.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class OriginalInfoDto {

    private Long id;

    private String vid;

    private String name;

    private String luVid;

    private String storageVid;

    private String folderVid;

    private String differentialTrackingMode;

    private String differentialTrackingFallbackMode;

    private String differentialTrackingFallbackBehavior;

    public OriginalInfoDto() {
    }

    /**
     * Takes every field in declaration order. The last six parameters are all Strings, so passing
     * two of them in the wrong order still compiles.
     */
    public OriginalInfoDto(Long id, String vid, String name, String luVid, String storageVid, String folderVid, String differentialTrackingMode, String differentialTrackingFallbackMode, String differentialTrackingFallbackBehavior) {
        this.id = id;
        this.vid = vid;
        this.name = name;
        this.luVid = luVid;
        this.storageVid = storageVid;
        this.folderVid = folderVid;
        this.differentialTrackingMode = differentialTrackingMode;
        this.differentialTrackingFallbackMode = differentialTrackingFallbackMode;
        this.differentialTrackingFallbackBehavior = differentialTrackingFallbackBehavior;
    }
}
