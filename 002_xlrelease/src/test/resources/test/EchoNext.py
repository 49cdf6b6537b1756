echo = echo + ' done'
