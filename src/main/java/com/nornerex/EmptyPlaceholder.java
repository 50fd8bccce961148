/*
 * Declares an empty package-private class with no members.
 */
package com.nornerex;

class EmptyPlaceholder{
}
