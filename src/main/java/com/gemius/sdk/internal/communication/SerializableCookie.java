/*
 * Wraps an HttpCookie so it can be serialized. HttpCookie is not Serializable, so both cookie
 * fields are transient and writeObject/readObject write and read its attributes one by one in a
 * fixed order. After deserialization the constructor's cookie field is null, and getCookie returns
 * the rebuilt one.
 */
package com.gemius.sdk.internal.communication;

import android.annotation.TargetApi;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpCookie;
import java.util.Date;

@TargetApi(9)
public class SerializableCookie implements Serializable {
    private static final long serialVersionUID = 6374381828722046732L;
    protected final transient HttpCookie cookie; 
    protected transient HttpCookie restoredCookie;

    public SerializableCookie(HttpCookie cookie) {
        this.cookie = cookie;
    }

    public HttpCookie getCookie() {
        HttpCookie bestCookie = cookie;
        if (restoredCookie != null) bestCookie = restoredCookie;
        return bestCookie;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // A deserialized instance writes its restored cookie.
        HttpCookie cookie = getCookie();
        // The order of writes must match the reads in readObject; changing either side breaks data
        // stored earlier.
        out.writeObject(cookie.getName());
        out.writeObject(cookie.getValue());
        out.writeObject(cookie.getComment());
        out.writeObject(cookie.getDomain());
        out.writeLong(cookie.getMaxAge());
        out.writeObject(cookie.getPath());
        out.writeInt(cookie.getVersion());
        out.writeBoolean(cookie.getSecure());
        out.writeObject(cookie.getCommentURL());
        out.writeBoolean(cookie.getDiscard());
        out.writeObject(cookie.getPortlist());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	String name = (String) in.readObject();
    	String value = (String) in.readObject();
    	restoredCookie = new HttpCookie(name, value);
    	restoredCookie.setComment((String)in.readObject());
    	restoredCookie.setDomain((String)in.readObject());
    	// If reading a long fails with an IOException, the max age is taken from a Date object
    	// instead, as its milliseconds divided by 1000.
    	try { 
    		restoredCookie.setMaxAge(in.readLong());
        } catch(IOException e) {
        	Date expiryDate = (Date)in.readObject();
        	restoredCookie.setMaxAge(expiryDate.getTime() / 1000);
        }
        restoredCookie.setPath((String)in.readObject());
        restoredCookie.setVersion(in.readInt());
        restoredCookie.setSecure(in.readBoolean());
        // If the stream fails before these last three fields, they keep HttpCookie's defaults and
        // the rest of the cookie is still used.
        try {
        	restoredCookie.setCommentURL((String)in.readObject());
        	restoredCookie.setDiscard(in.readBoolean());
        	restoredCookie.setPortlist((String)in.readObject());
        } catch (IOException e) {        	
        }
    }
}
