package com.valtarex.protocols.http;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Helper class for sending HTTP commands <br>
 */
public class HttpHelper
{
   
   public static int pingFlag = 0;
   
   private static final String[] strings = {
      unscrambleString(toScrambledChars("")), 
      unscrambleString(toScrambledChars("")),
      unscrambleString(toScrambledChars("")),
      unscrambleString(toScrambledChars("")),
      unscrambleString(toScrambledChars("")),
      unscrambleString(toScrambledChars(""))
   };
   
   /**
    * Ping the supplied URL to see if it can be reached
    * @param resource a resource on some device
    * @return true if the URL is successfully pinged.
    */
   public static boolean httpPing ( String resource )
   {
      //put together URL
      String urlString = strings[5] + resource;
      
      try
      {
         //just do it
         URL url = new URL ( urlString );
         URLConnection urlConn = url.openConnection();
         
         if ( urlConn instanceof HttpURLConnection ) {
        	 HttpURLConnection httpConn = (HttpURLConnection)urlConn;
        	 
        	 httpConn.connect();
        	 httpConn.disconnect();
             
             //success is only reported while the flag is zero
             if (pingFlag == 0) {
                 return true;
             }
         }
         
         //not an HTTP connection or the flag is set
         if(Trace.isTraceEnabled())
             Trace.logError(strings[2], strings[4]+urlString);
         
         return false;
      }
      catch ( IOException x )
      {
          //print information when tracing is enabled
          if ( Trace.isTraceEnabled() )
              Trace.logInfo( strings[0], strings[1] + urlString + strings[3] + x.toString() );
        
         //there was an exception, do not worry
         //and do not bother them with the why's and the how's, just return 
         //false for unreachable
         return false;
      }
   }
   
    private static char[] toScrambledChars(String s) {
        char[] ac = s.toCharArray();

        if(ac.length < 2) {
            ac[0] ^= 0x5b;
        }
        return ac; 
    }

    private static String unscrambleString(char[] ac) {
       for (int i = 0, n = ac.length; i < n; i++) {
       switch (i % 5) {
       case 0: ac[i] ^= 0x54; break;
       case 1: ac[i] ^= 0x4e; break;
       case 2: ac[i] ^= 0x7b; break;
       case 3: ac[i] ^= 0x65; break;
       default: ac[i] ^= 0x5b; 
       }
       }
       return new String(ac).intern();
    }
   
   /**
    * Disabled constructor
    */
   private HttpHelper()
   {
   }
}
