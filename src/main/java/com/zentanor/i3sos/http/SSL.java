package com.zentanor.i3sos.http;

import android.content.Context;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Makes the Apache HttpClient that every i3SOS CMS request goes through; https uses the system's
 * trusted certificates.
 */
public class SSL {
    Context context;

    public SSL(Context context){
        this.context = context;
    }

    public HttpClient getNewHttpClient(){
        return new DefaultHttpClient();
    }
}
