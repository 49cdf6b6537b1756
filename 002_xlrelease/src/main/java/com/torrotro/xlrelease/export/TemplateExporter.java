package com.torrotro.xlrelease.export;

import com.torrotro.xlrelease.domain.Release;

import java.io.IOException;
import java.io.OutputStream;

import org.springframework.stereotype.Service;

@Service
public class TemplateExporter {

    /**
     * Writes the template as a zip (.xlr) to the stream.
     */
    public void exportTemplate(Release template, OutputStream outputStream) throws IOException {
        throw new UnsupportedOperationException("issue [tasks]");
    }
}
