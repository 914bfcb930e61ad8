/*
 * Chained hash table of CachedStatement entries that are linked through their own next field, so
 * an entry can sit in only one chain at a time. find hashes the SQL string and compares that value
 * with each entry's hashCode, so a lookup hits only entries whose hashCode equals the hash of
 * their SQL. put grows the table before inserting, replaces an entry that is equal, or else
 * prepends. find, remove and put are synchronized; getSize and iterator are not.
 */
package com.inet.ora;

/*
 * This class is a HashTable version specifically to
 * take hashed Entry.
 *
 */

final class EntryHashTable
{

  private CachedStatement buckets[];
  private int size;
  private int threshold;

  EntryHashTable()
  {
    // 13 buckets with a threshold of 10, about three quarters of the capacity.
    this.buckets = new CachedStatement[13];
    this.threshold = 10;
  }


  final synchronized CachedStatement find(String sqlStatement, int[] cursors)
  {
    if (sqlStatement == null)
    {
      return null;
    }

    int i = sqlStatement.hashCode();
    // Clearing the sign bit keeps the modulo non-negative for negative hash codes.
    int j = (i & 0x7fffffff) % this.buckets.length;

    for (CachedStatement entry = this.buckets[j]; entry != null; entry = entry.next)
    {
      // The int comparison runs first, so matches is called only for entries with the same hash.
      if (entry.hashCode() == i && entry.matches(sqlStatement, cursors))
      {
        return entry;
      }
    }

    return null;
  }

  final int getSize()
  {
    return this.size;
  }


  /**
   * Unlinks the first entry equal to the element from its chain and returns it. size falls only
   * when an entry is found; a miss returns null.
   */
  final synchronized CachedStatement remove(CachedStatement element)
  {
    int i = element.hashCode();
    int j = (i & 0x7fffffff) % this.buckets.length;
    CachedStatement prev = null;

    for (CachedStatement entry = this.buckets[j]; entry != null; entry = entry.next)
    {
      if (entry.hashCode() == i && entry.equals(element))
      {
        --this.size;

        if (prev == null)
        {
          this.buckets[j] = entry.next;
        }
        else
        {
          prev.next = entry.next;
        }

        return entry;
      }

      prev = entry;
    }

    return null;
  }


  final synchronized Object put(CachedStatement element)
  {
    // The check runs before inserting, so a table holding 10 entries grows on the next put even if
    // that put only replaces one: 13 to 27 buckets (threshold 20), then to 55 (threshold 41).
    if (this.size >= this.threshold)
    {
      int old_capacity = this.buckets.length;
      CachedStatement[] oldMap = this.buckets;
      int new_capacity = (old_capacity << 1) + 1;
      CachedStatement[] newMap = new CachedStatement[new_capacity];

      this.threshold = (int)(new_capacity * 0.75);
      this.buckets = newMap;

      //rehash the old table into the new one
      for (int i = old_capacity; i-- > 0; )
      {
        // Each moved entry is pushed onto the front of its new chain, so entries that land in the
        // same bucket end up in reverse order.
        for (CachedStatement old = oldMap[i]; old != null; )
        {
          CachedStatement e = old;
          old = old.next;

          int index = (e.hashCode() & 0x7fffffff) % new_capacity;
          e.next = newMap[index];
          newMap[index] = e;
        }
      }
    }

    int hash = element.hashCode();
    int index = (hash & 0x7fffffff) % this.buckets.length;
    CachedStatement prev = null;

    for (CachedStatement entry = this.buckets[index]; entry != null; entry = entry.next)
    {
      // A replacement takes the old entry's place in the chain and leaves size unchanged; the
      // displaced entry is returned.
      if (entry.hashCode() == hash && entry.equals(element))
      {
        if (prev == null)
        {
          this.buckets[index] = element;
        }
        else
        {
          prev.next = element;
        }

        element.next = entry.next;

        return entry;
      }

      prev = entry;
    }

    // A new entry is prepended to its chain, so the most recent insert is found first.
    ++this.size;
    element.next = this.buckets[index];
    this.buckets[index] = element;
    return null;
  }


  private final void rehash()
  {
    int old_capacity = this.buckets.length;
    CachedStatement[] oldMap = this.buckets;
    int new_capacity = (old_capacity << 1) + 1;
    CachedStatement[] newMap = new CachedStatement[new_capacity];

    this.threshold = (int)(new_capacity * 0.75);
    this.buckets = newMap;

    //rehash the old table into the new one
    for (int i = old_capacity; i-- > 0; )
    {
      for (CachedStatement old = oldMap[i]; old != null; )
      {
        CachedStatement e = old;
        old = old.next;

        int index = (e.hashCode() & 0x7fffffff) % new_capacity;
        e.next = newMap[index];
        newMap[index] = e;
      }
    }
  }


  /*
   * Only works reliable if the table is not modified during iterator calls.
   */
  final BucketIterator iterator()
  {
    return new BucketIterator(buckets);
  }


}
