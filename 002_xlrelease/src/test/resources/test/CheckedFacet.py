result = currentFacet.getProperty('available')
