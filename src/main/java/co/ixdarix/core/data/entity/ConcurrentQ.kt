/*
 * Keeps a bounded first-in-first-out queue on a CopyOnWriteArrayList, taking from the front and
 * appending at the back. add refuses new items when full, and addAndRemoveFirst evicts the oldest
 * item instead.
 */
package co.ixdarix.core.data.entity

import java.util.concurrent.CopyOnWriteArrayList

class ConcurrentQ<T> (private val capacity: Int){
    private val list = CopyOnWriteArrayList<T>()
    fun add(element: T): Boolean {
        // With a capacity of zero or less, every add fails.
        if(isFull()){

            return false
        }
        else{
            list.add(element)
            return  true
        }
    }
    fun addAndRemoveFirst(element: T): Boolean {
        if(isFull()){
            // Evicting first keeps the size at capacity once full.
            remove()
        }
        list.add(element)
        return  true
    }
    // Synchronized, so that two removers can't both pass the check for the last element.
    @Synchronized fun remove(): T? {
        return if(!isEmpty()) list.removeAt(0) else null
    }
    fun peek(): T? {
        return if(!isEmpty()) list.getOrNull(0) else null
    }
    fun isEmpty(): Boolean {
        return list.size == 0
    }
    fun getSize(): Int {
        return list.size
    }
    fun isFull(): Boolean {
        return list.size >= capacity
    }
    fun clear(){
        list.clear()
    }
    /**
     * Returns a copy, so later changes don't show in it.
     */
    fun toList(): List<T> {return list.toList()}
}
