package sync

import kotlinx.coroutines.Job

// The running task's job and the value its block produced.
class RunningTask(val job: Job, val value: Any?)
