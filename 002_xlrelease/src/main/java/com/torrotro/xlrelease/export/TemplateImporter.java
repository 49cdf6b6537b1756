package com.torrotro.xlrelease.export;

import com.torrotro.xlrelease.views.ImportResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class TemplateImporter {

    /**
     * Imports the templates of a zip (.xlr) or json file into the context's folder.
     */
    public List<ImportResult> importTemplate(InputStream inputStream, TemplateImportContext context) throws IOException {
        throw new UnsupportedOperationException("issue [tasks]");
    }
}
