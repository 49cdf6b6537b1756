package com.torrotro.xlrelease.api.v1;

import javax.ws.rs.core.Response;

import org.springframework.stereotype.Controller;

@Controller
public class ReleaseApi {

    public Response downloadAttachment(String attachmentId) {
        throw new UnsupportedOperationException("issue [files]");
    }
}
