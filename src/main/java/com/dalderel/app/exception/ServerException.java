/*
 * Exception for server failures that can carry a numeric error code and the JSON response. Only
 * the message-only constructor logs the exception when it is created. The code-based constructors
 * build their message from the localized server_error string followed by the code.
 */
package com.dalderel.app.exception;

import com.dalderel.app.DalderelApp;

import org.json.JSONObject;

import unnamed.Logger;

import video.shows.videoshow.video.R;

public class ServerException extends Exception
{
    /**
     * Stays 0, and response stays null, when the exception is built from a message alone.
     */
    private int errorCode;
    private JSONObject response;

    public ServerException(String message)
    {
        super(message);
        Logger.logException(this);
    }

    public ServerException(int errorCode)
    {
        super(DalderelApp.getInstance().getString(R.string.server_error) + " " + errorCode);
        this.errorCode = errorCode;
        this.response = null;
    }

    public ServerException(int errorCode, JSONObject response)
    {
        super(DalderelApp.getInstance().getString(R.string.server_error) + " " + errorCode);
        this.errorCode = errorCode;
        this.response = response;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public JSONObject getResponse()
    {
        return response;
    }
}
