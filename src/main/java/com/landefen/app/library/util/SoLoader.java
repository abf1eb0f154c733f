package com.landefen.app.library.util;

import com.landefen.app.library.util.exception.SoLoadError;
import com.getkeepsafe.relinker.ReLinker;

import java.util.HashSet;

/**
 * 加载 So 工具类
 */
public class SoLoader {

    /**
     * Lets a caller take over a failed native load; returning false falls through to the next
     * handler and finally to a thrown SoLoadError.
     */
    public interface LoaderHandler {
        /**
         * 加载 so 的严格性较高, 如果加载失败, 会直接 throw exception. 业务代码可以用该 handler 来消费错误.
         * 足够业务消费该错误则应该返回true表示成功消费. 否则抛出 exception 的默认行为依然会执行.
         *
         * @param error 发生的错误
         * @return 是否手动消费错误.
         */
        boolean onError(Throwable error);
    }

    /**
     * Remembers every library it loaded, so a repeated tryLoad for the same name returns true
     * without calling doLoad again.
     */
    public abstract static class LibraryLoader {
        /**
         * 用于标记已加载的 Library.
         */
        private HashSet<String> loadedLibraries = new HashSet<>();

        /**
         * @param libraryName name of library
         * @return true if success, otherwise false
         */
        boolean tryLoad(String libraryName) {
            // 检测一下是否加载过
            if (loadedLibraries.contains(libraryName)) {
                return true;
            }
            // A name is recorded only after doLoad reports success, so a failed or throwing load
            // is attempted again next time.
            if (doLoad(libraryName)) {
                loadedLibraries.add(libraryName);
                return true;
            }
            return false;
        }

        /**
         * 需要被重载, 进行实际的加载 library 动作, 该方法可能抛出错误. 推荐使用catch并返回 true false. 发现错误后, 会被 ErrorHandler 统一处理
         * 请务必做好异常处理.
         *
         * @param libraryName name of library
         * @return true if success, otherwise false
         */
        protected abstract boolean doLoad(String libraryName);
    }

    /**
     * 业务错误处理.
     */
    private static LoaderHandler errorHandler;
    /**
     * 加载 Library 的具体实现.
     */
    private static LibraryLoader loader;

    /**
     * Order is the per-call handler first, then the global handler; only when neither consumes the
     * error is it rethrown wrapped in SoLoadError.
     */
    private static void handleError(LoaderHandler handler, Throwable error) {
        // 优先调用自定义错误处理
        if (handler != null && handler.onError(error)) {
            return;
        }
        // 其次调用全局错误处理
        if (errorHandler != null && errorHandler.onError(error)) {
            return;
        }
        // 不可避免地需要抛出异常. 尝试给一个Throwable
        throw new SoLoadError(error);
    }

    /**
     * Tries the given loader, then the global loader, then ReLinker; a loader that returns false
     * passes the name on to the next step, and any Throwable from any step goes to handleError.
     */
    public static void loadLibraryFrom(LibraryLoader from, String libraryName, LoaderHandler handler) {
        try {
            if (from != null && from.tryLoad(libraryName)) {
                return;
            }
            if (loader != null && loader.tryLoad(libraryName)) {
                return;
            }
            // Last resort when no loader exists or every loader returned false; it needs the
            // application context to be set already.
            ReLinker.loadLibrary(AppContextHolder.getContext(), libraryName);
        } catch (Throwable e) {
            handleError(handler, e);
        }
    }

    public static void loadLibrary(String libraryName) {
        loadLibraryWithHandler(libraryName, null);
    }

    public static void loadLibraryWithHandler(String libraryName, LoaderHandler handler) {
        loadLibraryFrom(null, libraryName, handler);
    }

    /**
     * Null removes the global loader, so loads fall through to ReLinker.
     */
    public static void setLibraryLoader(LibraryLoader libraryLoader) {
        loader = libraryLoader;
    }

    /**
     * @param errorHandler 全局错误处理. 业务加载库使用的Handler为优先, 本Handler为后续.
     */
    public static void setErrorHandler(LoaderHandler errorHandler) {
        SoLoader.errorHandler = errorHandler;
    }
}
