/*
 * Declares an empty, package-private abstract class with no members.
 */
package collections;

abstract class IterableOpsBase {
}
