package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.xlrelease.api.v1.forms.FacetFilters;
import com.torrotro.xlrelease.domain.facet.Facet;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class FacetService {

    public Facet get(String facetId) {
        throw new UnsupportedOperationException("issue [config]");
    }

    public Facet create(Facet facet) {
        throw new UnsupportedOperationException("issue [config]");
    }

    public Facet update(Facet facet) {
        throw new UnsupportedOperationException("issue [config]");
    }

    public void delete(String facetId) {
        throw new UnsupportedOperationException("issue [config]");
    }

    public List<Facet> search(FacetFilters facetFilters) {
        throw new UnsupportedOperationException("issue [config]");
    }

    /**
     * Descriptors of the concrete facet types that extend the base type.
     */
    public List<Descriptor> getFacetTypes(String baseType) {
        throw new UnsupportedOperationException("issue [config]");
    }
}
