/*
 * Makes PageId a Long alias shared across the repo2 package.
 */
package i2.dedup

package object repo2 {
  type PageId = Long
}
