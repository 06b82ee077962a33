/*
 * Exposes items as a Sequence together with a separate item count.
 */
package paging

import kotlin.sequences.Sequence

interface PagingSource<T> {

  val items : Sequence<T>

  val count : Int

}
