// Stand-in for Printooth's printable item.
package com.mazenrashed.printooth.data.printable

interface Printable
