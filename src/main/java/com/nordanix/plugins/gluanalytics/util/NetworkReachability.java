/*
 * Reports the device's current connection as one of a small set of labels: Unknown, 2G, 3G, 4G,
 * Wifi, Ethernet or Mobile. The constructor looks up the system ConnectivityManager once, and
 * getNetworkType queries it on each call. That method first checks the network-state permission
 * through isPermissionGranted, then requires a connected active network, then tries Ethernet, then
 * Wi-Fi, and finally maps the mobile subtype to a generation label.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import androidx.core.content.ContextCompat;

public class NetworkReachability {
    
    /**
     * Each label here is a possible return value of getNetworkType; Unknown is the fallback for
     * every case that cannot be classified.
     */
    private static final String NetworkType_Unknown = "Unknown";
    
    private static final String NetworkType_2G = "2G";
    private static final String NetworkType_3G = "3G";
    private static final String NetworkType_4G = "4G";
    
    private static final String NetworkType_Wifi = "Wifi";
    private static final String NetworkType_Ethernet = "Ethernet";
    private static final String NetworkType_Mobile = "Mobile";
    
    // The Context
    private final Context mContext;
    /**
     * Fetched once in the constructor and reused by every getNetworkType call rather than looked
     * up each time.
     */
    private final ConnectivityManager mConnectivityManager;
    
    public NetworkReachability(Context context)
    {
        this.mContext = context;
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
    
    public String getNetworkType()
    {
        // Stays Unknown when the permission is missing, when there is no connected active network,
        // or when neither Wi-Fi nor mobile reports connected.
        String networkType = NetworkType_Unknown;
        
        // If we don't have the permission, just get out quickly
        if (!isPermissionGranted(mContext, "android.permission.ACCESS_NETWORK_STATE"))
        {
            // Returning here keeps the method from reaching the ConnectivityManager queries below,
            // which depend on this permission.
            return networkType;
        }

        NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
        
        // We have a valid network connected?
        if ((activeNetwork != null) && activeNetwork.isConnected())
        {
            // Try to detect if ethernet
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // On API 21 and later, every known network is scanned, not only the active one, so
                // any network with an Ethernet transport returns Ethernet ahead of Wi-Fi or
                // mobile.
                for (Network network : mConnectivityManager.getAllNetworks())
                {
                    NetworkCapabilities nwc = mConnectivityManager.getNetworkCapabilities(network);
                    // getNetworkCapabilities can return null for a network, so the null check is
                    // needed before asking for the transport.
                    if (nwc!=null && nwc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                    {
                        return NetworkType_Ethernet;
                    }
                }
            } 
            else
            {
                // Releases before API 21 lack NetworkCapabilities, so only the legacy type of the
                // active network is compared.
                if (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET)
                {
                    return NetworkType_Ethernet;
                }
            }
            
            // First, try to look at WIFI state
            NetworkInfo wifiNetwork = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            
            // Wi-Fi is checked before mobile, so a device reporting both as connected is labelled
            // Wifi.
            if (wifiNetwork != null && wifiNetwork.isConnected())
            {
                networkType = NetworkType_Wifi;
            }
            else 
            {
                // Otherwise look at the mobile data state and use its subtype
                NetworkInfo mobileNetwork = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                
                // If there's no mobile network activity, then set NetworkType to Unknown
                if(mobileNetwork != null && mobileNetwork.isConnected())
                {
                    int networkSubtype = mobileNetwork.getSubtype();
                    
                    // For example, subtype NETWORK_TYPE_LTE gives 4G and NETWORK_TYPE_EDGE gives
                    // 2G, while HSPAP is also counted as 4G here. Any subtype not listed falls to
                    // Mobile, so a connected mobile network never yields Unknown.
                    switch (networkSubtype)
                    {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            networkType = NetworkType_2G;
                            break;
                            
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                            networkType = NetworkType_3G;
                            break;
                            
                        case TelephonyManager.NETWORK_TYPE_LTE:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            networkType = NetworkType_4G;
                            break;
                            
                        default:
                            networkType = NetworkType_Mobile;
                            break;
                    }
                }
            }
        }
        
        return networkType;
    }

    /**
     * Static so it can be called without an instance. Any exception from the check is swallowed
     * and ends as false, so a failed check counts as not granted.
     */
    public static boolean isPermissionGranted(Context context, String permission)
    {
        boolean result = false;
        try 
        {
            result = (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
        }
        catch (Exception ex) { }
        
        return result;
    }
}
