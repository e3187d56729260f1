package net.zallanor.base.mvp;

/**
 * The view side of a presenter.
 */
public interface IView {
}
