package com.company.product.hypervisors.netapp.discovery.core.exception;

/**
 * 
 * This {@link Exception} is used when the version of the NetApp system is not supported. 
 * 
 */
public class NetAppVersionNotSupportedException extends Exception{
    
      /**
       * No message or cause; callers act on the exception type alone.
       */
      public NetAppVersionNotSupportedException() {
    }
}
