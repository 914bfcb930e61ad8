package com.inet.tds;

import java.io.Serializable;

/**
 * A simple table of key, value and flag triples.
 *
 */
final class IntTriTable implements Serializable
{
   private int capacity = 256;

   private int[] keys;

   private int[] values;

   private int[] flags;

   private int size;

   public IntTriTable()
   {
      keys = new int[capacity];
      values = new int[capacity];
      flags = new int[capacity];
   }

   /**
    * One duplicate of the table as it was when this routine was called.
    * @return IntTriTable
    */
   final IntTriTable copy()
   {
      // The arrays allocated by the constructor are replaced by full-length copies, so later
      // changes to either table do not affect the other.
      IntTriTable result = new IntTriTable();
      // copy capacity
      result.capacity = capacity;
      // copy size
      result.size = size;
      // copy values
      result.values = new int[this.values.length];
      System.arraycopy(values, 0, result.values, 0, this.values.length);
      // copy Keys
      result.keys = new int[this.keys.length];
      System.arraycopy(keys, 0, result.keys, 0, this.keys.length);
      // copy flags
      result.flags = new int[this.flags.length];
      System.arraycopy(flags, 0, result.flags, 0, this.flags.length);

      return result;
   }

   /**
    * Get the value from the specified k. Throws
    * {@link ArrayIndexOutOfBoundsException} if k is to humongous. 
    * @return int
    */
   public final int getValue (int k)
   {
      // k must be below size. A negative k also throws, from the array access.
      if (k < size)
      {
         return values[k];
      }
      throw new ArrayIndexOutOfBoundsException(k);
   }

   /**
    * Clears the key at the specified position k. The second parameter is
    * ignored.
    *
    * @param  k  the position
    */
   public final void clearKey (int k, int dummy)
   {
      // Unlike the getters, the setters and clearKey check only the array length, not size.
      keys[k] = 0;
   }

   /**
    * Overwerite the value on the specified key. Throws {@link
    * ArrayIndexOutOfBoundsException} if k is to humongous.
    *
    * @param k if the key
    * @param v if the value
    */
   public final void setValue (int k, int v)
   {
      values[k] = v;
   }

   /**
    * Overwerite the flag on the specified key. Throws {@link
    * ArrayIndexOutOfBoundsException} if k is to humongous.
    *
    * @param  k  if the key
    * @param  v  if the value
    */
   public final void setFlag (int k, int v)
   {
      flags[k] = v;
   }

   /**
    * Retrieves the key at the index position. Throws {@link
    * ArrayIndexOutOfBoundsException} if k is to humongous.
    *
    * @param  k  the index position
    *
    * @return    the key at this index position
    */
   public final int getKey (int k)
   {
      if (k < size)
      {
         return keys[k];
      }
      throw new ArrayIndexOutOfBoundsException(k);
   }

   public final int getFlag (int k)
   {
      if (k < size)
      {
         return flags[k];
      }
      throw new ArrayIndexOutOfBoundsException(k);
   }

   /**
    * Adds a new key value flag triple. This method grows the arrays if
    * needed.
    *
    */
   public final void add (int key, int value, int flag)
   {
      if (size >= capacity)
      {
         // Example: the 257th add grows the arrays from 256 to 512, and the first size entries are
         // copied.
         capacity = capacity << 1;
         // k
         int[] newkeys = new int[capacity];
         System.arraycopy (keys, 0, newkeys, 0, size);
         keys = newkeys;
         // v
         int[] newvalues = new int[capacity];
         System.arraycopy (values, 0, newvalues, 0, size);
         values = newvalues;
         // flags
         int[] newflags = new int[capacity];
         System.arraycopy (flags, 0, newflags, 0, size);
         flags = newflags;
      }

      // append k-v pair at next position
      keys[size] = key;
      values[size] = value;
      flags[size] = flag;
      size++;
   }

   /**
    * The current cout of key value pairs in the table.
    *
    * @return    int
    */
   public final int count ()
   {
      return size;
   }

   /** clear the table */
   public final void clear ()
   {
      // Only resets the count; the arrays and their contents are kept.
      size = 0;
   }

   /**
    * Inserts a 0,-1,density triple in the table every [every] elements.
    */
   final void insertGaps(int every, int density)
   {
      // every must be positive. Example: with size 10 and every 4 the new size is 12. Data 0-3
      // goes to 0-3, a gap at 4, data 4-7 to 5-8, a gap at 9, and data 8-9 to 10-11.
      final int goalSize = size + size / every;

      final int[] newkeys = new int[goalSize];
      final int[] newvalues = new int[goalSize];
      final int[] newflags = new int[goalSize];

      // duplicate the arrays
      int dupi = 0, gap = -1;
      for (int i = 0; i < newflags.length; ++i)
      {
         if (gap < every)
            ++gap;
         else
         {
            gap = 0;
            ++dupi;
         }
         // duplicate the data in the buffers
         if (gap < every)
         {
            newkeys[i] = keys[i - dupi];
            newvalues[i] = values[i - dupi];
            newflags[i] = flags[i - dupi];
         }
         else
         {
            newkeys[i] = 0;
            newvalues[i] = -1;
            newflags[i] = density;
         }
      }

      // replace the arrays
      keys = newkeys;
      values = newvalues;
      flags = newflags;
      size = goalSize;
   }


}
