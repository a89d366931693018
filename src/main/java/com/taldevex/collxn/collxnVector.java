/*
 * A Vector of arbitrary objects whose addElements appends every element of another such list, in
 * that list's order.
 */
package com.taldevex.collxn;

import java.util.Vector;

/**+
 * A list of objects, such as the file names that the engine hands on.
 *
 */
public class collxnVector extends Vector<Object>
{
   /**+
    * Appends all the elements of another list.
    */
   public void addElements(collxnVector other)
   {
      addAll(other);
   }
}
