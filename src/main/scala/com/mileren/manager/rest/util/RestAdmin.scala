package com.mileren.manager.rest.util

import org.openspaces.admin.internal.admin.DefaultAdmin

/**
 * The grid admin client shared by the REST servlets of this JVM.
 */
class RestAdmin extends DefaultAdmin
