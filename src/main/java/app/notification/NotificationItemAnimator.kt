/*
 * Animates notification rows horizontally: added rows slide in from one view width to the right,
 * and removed rows slide out to the right, each over 300. Each animation starts at once, and its
 * holder sits in pendingAdds or pendingRemovals until it ends, so isRunning stays true meanwhile.
 * The last animation to end triggers dispatchAnimationsFinished through finishIfIdle.
 */
package app.notification

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

class NotificationItemAnimator : DefaultItemAnimator() {
    private val pendingAdds = mutableListOf<RecyclerView.ViewHolder>()
    private val pendingRemovals = mutableListOf<RecyclerView.ViewHolder>()

    init {
        setRemoveDuration(300)
        setAddDuration(300)
    }

    override fun animateRemove(holder: RecyclerView.ViewHolder): Boolean {
        endAnimation(holder)
        runRemoveAnimation(holder)
        // Returning false tells RecyclerView that no runPendingAnimations pass is needed, since
        // the animation has already started.
        return false
    }

    override fun animateAdd(holder: RecyclerView.ViewHolder): Boolean {
        endAnimation(holder)
        runAddAnimation(holder)
        return false
    }

    private fun runAddAnimation(holder: RecyclerView.ViewHolder) {
        val view = holder.itemView
        val viewPropertyAnimator = view.animate()
        pendingAdds.add(holder)

        // Start offset by the row's full width, so translating to 0 slides it into place.
        holder.itemView.translationX = holder.itemView.width.toFloat()

        viewPropertyAnimator.translationX(0f)
            .setDuration(getAddDuration())
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animator: Animator) {
                    dispatchAddStarting(holder)
                }

                override fun onAnimationCancel(animator: Animator) {
                    view.translationX = 0f
                }

                override fun onAnimationEnd(animator: Animator) {
                    // view.animate() hands back the view's shared animator, so clearing the
                    // listener keeps it from firing for later animations on this view.
                    viewPropertyAnimator.setListener(null)

                    dispatchAddFinished(holder)
                    pendingAdds.remove(holder)
                    finishIfIdle()
                }
            }).start()
    }

    private fun runRemoveAnimation(holder: RecyclerView.ViewHolder) {
        val view = holder.itemView
        val viewPropertyAnimator = view.animate()
        pendingRemovals.add(holder)

        viewPropertyAnimator
            .setDuration(getRemoveDuration())
            .translationX(holder.itemView.width.toFloat())
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animator: Animator) {
                    dispatchRemoveStarting(holder)
                }

                override fun onAnimationCancel(animation: Animator) {
                    view.translationX = holder.itemView.width.toFloat()
                }

                override fun onAnimationEnd(animator: Animator) {
                    viewPropertyAnimator.setListener(null)
                    // Reset the offset so the view is back in place if it is reused.
                    view.translationX = 0f

                    dispatchRemoveFinished(holder)
                    pendingRemovals.remove(holder)
                    finishIfIdle()
                }
            }).start()
    }

    private fun finishIfIdle() {
        // Checks the overridden isRunning, so finishing waits on both pending lists and on the
        // base class.
        if (!isRunning()) {
            dispatchAnimationsFinished()
        }
    }

    override fun isRunning(): Boolean {
        return super.isRunning() || pendingAdds.isNotEmpty() || pendingRemovals.isNotEmpty()
    }
}
