/*
 * Pairs an acquired lock, if any, with its partition key.
 */
package com.ixroren.license

import java.util.Optional

import com.amazonaws.services.dynamodbv2.LockItem

case class LockItemData(lockItem: Optional[LockItem], partitionKey: String)
