package com.torrotro.xlrelease.api.utils;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

public class ResponseHelper {

    /**
     * A response that streams the output as a download named fileName.
     */
    public static Response streamFile(String fileName, StreamingOutput output, String contentType) {
        return Response.ok(output, contentType).header("Content-Disposition", "attachment; filename=\"" + fileName + "\"").build();
    }
}
