// Stand-in for the host platform's editor tabs: there are no tabs here.
package com.intellij.ui.tabs

interface JBTabs
