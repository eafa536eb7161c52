package com.mileren.manager.rest.model

/**
 * A generated services dump: the entity it was taken of and the zip file's name in the download
 * folder. A null file name means no dump was generated.
 */
class ServicesDumpResultContainer(val entityName: String, val fileName: String)
