package net.zallanor.base.mvp;

import android.content.Context;

import java.lang.reflect.ParameterizedType;

/**
 * Base presenter: keeps the context and creates the repository named by its type argument R,
 * which needs a no-argument constructor.
 */
public abstract class AbsPresenter<V extends IView, R> {

    protected Context mContext;
    protected R mRepo;

    @SuppressWarnings("unchecked")
    public AbsPresenter(Context context) {
        mContext = context;
        try {
            Class<R> repoClass = (Class<R>) ((ParameterizedType) getClass().getGenericSuperclass())
                    .getActualTypeArguments()[1];
            mRepo = repoClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create repository of " + getClass().getName(), e);
        }
    }
}
