package com.sollavik;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class ConnectivityUtils
   {
   private ConnectivityUtils()
      {
      }

   /**
    * True when a network interface other than loopback is up. It needs no Context.
    */
   public static boolean isConnected()
      {
      try
         {
         for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
            if (networkInterface.isUp() && !networkInterface.isLoopback())
               {
               return true;
               }
            }
         }
      catch (SocketException e)
         {
         }

      return false;
      }
   }
