// Stand-in for the host platform's threading annotations.
package com.intellij.util.concurrency.annotations

annotation class RequiresEdt
