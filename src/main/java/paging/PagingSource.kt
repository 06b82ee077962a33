package paging

import go.ViewSequence

/**
 * Provides items as a sequence together with a separately reported count.
 */
interface PagingSource<T> {

  val items : ViewSequence<T>

  val count : Int

}
