/*
 * Sends each guest operation, such as running a program, moving files, managing folders or reading
 * environment variables, to one of four hypervisor-specific ScriptExecution delegates. Every
 * public method looks up the delegate for its vm through getScriptExecution on each call, then
 * passes all arguments and any return value through unchanged. The injected delegates are the only
 * state. A vm whose hypervisor type is not mapped fails with FeatureNotSupportedException before
 * any delegate is reached.
 */
package com.company.product.services.job.run.processing.service.scriptExecution;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;

import java.io.InputStream;
import java.io.OutputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring build a new instance each time this bean is requested. The
 * delegates are wired by qualifier name.
 */
@Component("GeneralScriptExecution")
@Scope("prototype")
public class ScriptExecutionImpl implements ScriptExecution {
    /**
     * Handles both VMWARE and VCLOUD targets.
     */
    @Autowired
    @Qualifier("VmwareScriptExecution")
    private ScriptExecution vmwareScriptExecution;
    /**
     * Shared by HYPERV, NUTANIX and AWS targets.
     */
    @Autowired
    @Qualifier("AgentScriptExecution")
    private ScriptExecution agentScriptExecution;

    /**
     * Reached only for PHYSICAL targets.
     */
    @Autowired
    @Qualifier("TransporterScriptExecution")
    private ScriptExecution transporterScriptExecution;

    @Autowired
    @Qualifier("ProxmoxScriptExecution")
    private ScriptExecution proxmoxScriptExecution;

    /**
     * The delegate that init reaches is the same instance that later calls reach for any vm of the
     * same hypervisor type, because the delegate fields are fixed after injection.
     */
    @Override
    public void init(Identifiable vm, JobObjectRunContext jobObjectRunContext) throws Exception {
        getScriptExecution(vm).init(vm, jobObjectRunContext);
    }

    @Override
    public Integer startProgramInGuest(Identifiable vm, Identifiable credential, String programPath,
                                       String arguments, StopListener stopListener) throws Exception {
        return getScriptExecution(vm).startProgramInGuest(vm, credential, programPath, arguments, stopListener);
    }

    @Override
    public void uploadFile(Identifiable vm, Identifiable credential, String content, String pathInGuest) throws Exception {
        getScriptExecution(vm).uploadFile(vm, credential, content, pathInGuest);
    }

    @Override
    public void uploadFile(Identifiable vm, Identifiable credential, InputStream stream, String pathInGuest) throws Exception {
        getScriptExecution(vm).uploadFile(vm, credential, stream, pathInGuest);
    }

    @Override
    public String downloadFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        return getScriptExecution(vm).downloadFile(vm, credential, pathInGuest);
    }

    @Override
    public int downloadFileToStream(Identifiable vm, Identifiable credential, String pathInGuest,
                                    OutputStream outputStream) throws Exception {
        return getScriptExecution(vm).downloadFileToStream(vm, credential, pathInGuest, outputStream);
    }

    @Override
    public void deleteFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        getScriptExecution(vm).deleteFolder(vm, credential, pathInGuest);
    }

    @Override
    public void createFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        getScriptExecution(vm).createFolder(vm, credential, pathInGuest);
    }

    @Override
    public void createEmptyFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        getScriptExecution(vm).createEmptyFile(vm, credential, pathInGuest);
    }

    /**
     * Error handling is dispatched by vm type too. For an unmapped type, this throws
     * FeatureNotSupportedException instead of handling e.
     */
    @Override
    public void processException(Identifiable vm, Exception e, String actionName) throws Exception {
        getScriptExecution(vm).processException(vm, e, actionName);
    }

    @Override
    public String[] readEnvironmentVariableInGuest(final Identifiable vm, final Identifiable credential, final String[] names, StopListener stopListener) throws Exception {
        return getScriptExecution(vm).readEnvironmentVariableInGuest(vm, credential, names, stopListener);
    }

    @Override
    public String getTempPathInGuest(final Identifiable vm, final Identifiable credential, StopListener stopListener) throws Exception {
        return getScriptExecution(vm).getTempPathInGuest(vm, credential, stopListener);
    }

    /**
     * The delegate is chosen on every call and never cached. For example, a source whose TypeInfo
     * reports HYPERV gets agentScriptExecution. A null hvType makes the enum switch throw
     * NullPointerException rather than reach the default.
     */
    private ScriptExecution getScriptExecution(Identifiable source) throws Exception {
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(source);
        CommonConstants.HvType hvType = typeInfo.getHvType();
        switch (hvType) {
            // Cases stacked without a return between them fall through, so each group of
            // hypervisor types shares one delegate.
            case VMWARE:
            case VCLOUD:
                return vmwareScriptExecution;
            case HYPERV:
            case NUTANIX:
            case AWS:
                return agentScriptExecution;
            case PROXMOX:
                return proxmoxScriptExecution;
            case PHYSICAL:
                return transporterScriptExecution;
            // Reached by any enum value not listed above. The message includes the hypervisor type
            // so the caller can see which one was rejected.
            default:
                throw new FeatureNotSupportedException("Unsupported hvType " + hvType);
        }
    }
}
