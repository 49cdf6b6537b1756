triggerState = (triggerState or '') + 'x'
commitId = 'c-' + triggerState
