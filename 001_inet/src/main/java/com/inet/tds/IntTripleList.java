package com.inet.tds;

import java.io.Serializable;

/**
 * A list for storing tripel int Data objects. All values getting a position when adding to the list.
 * The index on this position is used as identifier to get first, second and third value from the list.
 */
class IntTripleList implements Serializable {

    /**
     * Current capacity.
     */
    private int capacity;
    /**
     * position of the vector to store the first value.
     */
    private int[] firstValues;
    /**
     * position of the vector to store the second value.
     */
    private int[] secondValues;
    /**
     * position of the vector to store the third value.
     */
    private int[] thirdValues;
    /**
     * Number of objects in the vector
     */
    private int size;

    /**
     * Constructs an empty list.
     */
    public IntTripleList() {
        capacity = 256;
        firstValues = new int[capacity];
        secondValues = new int[capacity];
        thirdValues = new int[capacity];
    }

    /**
     * Return a copy of the current IntTriple store
     */
    IntTripleList copy() {
        IntTripleList result = new IntTripleList();
        result.capacity = capacity;
        result.size = size;
        result.secondValues = new int[secondValues.length];
        System.arraycopy(secondValues, 0, result.secondValues, 0, secondValues.length);
        result.firstValues = new int[firstValues.length];
        System.arraycopy(firstValues, 0, result.firstValues, 0, firstValues.length);
        result.thirdValues = new int[thirdValues.length];
        System.arraycopy(thirdValues, 0, result.thirdValues, 0, thirdValues.length);
        return result;
    }

    /**
     * Returns the second int at the position <code>index</code>.
     *
     * @param index position
     * @return second value.
     * @throws ArrayIndexOutOfBoundsException if <code>index &gt;= size()</code>
     * @see #setSecondValue
     */
    public int getSecondValue(int index) {
        if (index < size) {
            return secondValues[index];
        }
        throw new ArrayIndexOutOfBoundsException(index);
    }

    /**
     * sets the first int at the position <code>index</code>.
     *
     * @param index position
     * @param data  first value
     * @see #getFirstValue
     */
    public void setFirstValue(int index, int data) {
        firstValues[index] = data;
    }

    /**
     * sets the second int at the position <code>index</code>.
     *
     * @param index position
     * @param data  second value.
     * @see #getSecondValue
     */
    public void setSecondValue(int index, int data) {
        secondValues[index] = data;
    }

    /**
     * sets the third int at the position <code>index</code>.
     *
     * @param index position
     * @param data  third value.
     * @see #getThirdValue
     */
    public void setThirdValue(int index, int data) {
        thirdValues[index] = data;
    }

    /**
     * Returns the first int at the position <code>index</code>.
     *
     * @param index position
     * @return first value.
     * @throws ArrayIndexOutOfBoundsException if <code>index &gt;= size()</code>
     * @see #setFirstValue
     */
    public int getFirstValue(int index) {
        if (index < size) {
            return firstValues[index];
        }
        throw new ArrayIndexOutOfBoundsException(index);
    }

    /**
     * Returns the third int at the position <code>index</code>.
     *
     * @param index position
     * @return third value.
     * @throws ArrayIndexOutOfBoundsException if <code>index &gt;= size()</code>
     * @see #setThirdValue
     */
    public int getThirdValue(int index) {
        if (index < size) {
            return thirdValues[index];
        }
        throw new ArrayIndexOutOfBoundsException(index);
    }

    /**
     * Adds the int objects to the store with index == size.
     *
     * @param firstValue  the position of the first value
     * @param secondValue the position of the second value
     * @param thirdValue  the position of the third value
     */
    public void add(int firstValue, int secondValue, int thirdValue) {
        if (size >= capacity) {
            // create a clone of current vector with a new dimension value
            capacity *= 2;
            // firstValues
            int[] newValue = new int[capacity];
            System.arraycopy(firstValues, 0, newValue, 0, size);
            firstValues = newValue;
            // secondValues
            newValue = new int[capacity];
            System.arraycopy(secondValues, 0, newValue, 0, size);
            secondValues = newValue;
            // thirdValues
            newValue = new int[capacity];
            System.arraycopy(thirdValues, 0, newValue, 0, size);
            thirdValues = newValue;
        }
        firstValues[size] = firstValue;
        secondValues[size] = secondValue;
        thirdValues[size] = thirdValue;
        size++;
    }

    /**
     * Returns the number of components in this vector.
     *
     * @return the number of components in this vector
     */
    public final int size() {
        return size;
    }

    /**
     * Clear the vector.
     */
    public final void clear() {
        size = 0;
    }

    /**
     * Insert a padding value after each blobSize entries.
     *
     * @param blobSize number of entries between two paddings
     * @param padding  third value of the inserted padding entries
     */
    void insertPadding(int blobSize, int padding) {
        // Insert padding after every blobSize values
        int len = size / blobSize + size;
        int[] firstValuesCopy = new int[len];
        int[] secondValuesCopy = new int[len];
        int[] thirdValuesCopy = new int[len];
        int paddingCounter = -1;
        int blobCounter = 0;
        for (int i = 0; i < thirdValuesCopy.length; i++) {
            if (paddingCounter < blobSize) {
                paddingCounter++;
            } else {
                paddingCounter = 0;
                blobCounter++;
            }
            if (paddingCounter < blobSize) { // use from current arrays
                firstValuesCopy[i] = firstValues[i - blobCounter];
                secondValuesCopy[i] = secondValues[i - blobCounter];
                thirdValuesCopy[i] = thirdValues[i - blobCounter];
            } else { // construct padding
                firstValuesCopy[i] = 0;
                secondValuesCopy[i] = -1; // impossible position
                thirdValuesCopy[i] = padding;
            }
        }
        firstValues = firstValuesCopy;
        secondValues = secondValuesCopy;
        thirdValues = thirdValuesCopy;
        capacity = len;
        size = len;
    }

}
