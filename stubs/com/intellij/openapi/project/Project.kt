// Stand-in for the host platform's open project.
package com.intellij.openapi.project

class Project(val name: String)
