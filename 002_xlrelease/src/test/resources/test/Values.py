from com.torrotro.deployit.security import Permissions
result = [_valueProvider.getProperty('prefix') + str(i) for i in range(2)] + [Permissions.getAuthenticatedUserName()]
