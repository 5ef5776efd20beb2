/*
 * Plain holder filled from a compose answer: the new vApp's attributes plus every Task found
 * beneath it.
 */
package com.company.product.libs.vcloud.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The vApp a compose request created: its id and the tasks that build it.
 */
@Getter
@Setter
@ToString
public class VappResponse {

    private String id;

    private String href;

    private String name;

    private final List<Task> taskList = new ArrayList<>();
}
