/*
 * Forwards native-code requests to the NmssSa security singleton: each method fetches the instance
 * via getInstObj() and passes its arguments unchanged, and only GetCertValue returns a value.
 */
package com.zalvovan.enngb;

import nmss.app.NmssSa;

public class ZalvovanSSecurity
{
    public static void Run(String className)
    {
        NmssSa.getInstObj().run(className);
    }

    public static String GetCertValue(String certName)
    {
        return NmssSa.getInstObj().getCertValue(certName);
    }

    public static void DetectApkIntgError(boolean bUseForceClose, boolean bVerbose)
    {
        NmssSa.getInstObj().detectApkIntgError(bUseForceClose, bVerbose);
    }

    public static void SendPoint(float x, float y)
    {
        NmssSa.getInstObj().GetPoint(x, y);
    }
}
