/*
 * Holds one Int, fileDataExists, with no default or JSON annotation.
 */
package org.evnenex.tyty.cloud189.model

data class CheckTransSecondResult(val fileDataExists: Int)
