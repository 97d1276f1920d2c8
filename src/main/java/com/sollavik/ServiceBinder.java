package com.sollavik;

import android.os.Binder;

/**
 * The Binder that a bound service hands out: getService() gives the service as T.
 */
public class ServiceBinder<T>
   extends Binder
   {
   private final T service;

   public ServiceBinder(T service)
      {
      this.service = service;
      }

   public T getService()
      {
      return this.service;
      }
   }
