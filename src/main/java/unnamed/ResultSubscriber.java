/*
 * Passes each onNext value to onSuccess, ignores completion and only logs errors, so subclasses
 * need to implement onSuccess alone.
 */
package unnamed;

import rx.Subscriber;

/**
 * A subscriber for an observable that emits one result.
 */
public abstract class ResultSubscriber<T> extends Subscriber<T> {

	public abstract void onSuccess(T result);

	@Override
	public void onNext(T result) {
		onSuccess(result);
	}

	@Override
	public void onCompleted() {
	}

	@Override
	public void onError(Throwable e) {
		Logger.logException(e);
	}
}
