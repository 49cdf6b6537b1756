echo = message
if message == 'poll':
    task.setNextScriptPath('test/EchoNext.py')
    task.setInterval(0)
