/*
 * Pairs a partition status value with its readable description.
 */
package com.mileren.manager.rest.service

case class PartitionStatus(partitionStatus: String, partitionStatusDescription: String)
