package com.company.product.services.rts.rts.core.session;

import com.company.product.services.rts.rts.core.model.VirtualMountContextSearcher;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.springframework.stereotype.Component;

/**
 * What a virtual mount session searched its partitions for databases with: the folders, the file
 * extensions and where the partitions are mounted.
 */
@Component
@Getter
@Setter
public class VirtualMountDatabaseSearcher implements VirtualMountContextSearcher {

    /**
     * The mount path of each partition on the agent's machine, and the session path
     * ("/disk uuid/partition uuid") it stands for.
     */
    private Map<String, String> mountMapping;

    /**
     * The folders databases are looked for in.
     */
    private List<String> paths;

    /**
     * The database file extensions, e.g. ".edb".
     */
    private List<String> extensions;
}
