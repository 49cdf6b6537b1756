result = [_valueProvider.getProperty('prefix') + str(i) for i in range(2)]
