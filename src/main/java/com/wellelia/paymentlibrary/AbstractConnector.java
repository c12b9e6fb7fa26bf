package com.wellelia.paymentlibrary;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Абстрактный класс для сетевого подключения */
abstract class AbstractConnector {
    private Context mContext;

    AbstractConnector(Context context) {
        mContext = context;
    }

    /** Контекст приложения */
    Context getContext() {
        return mContext;
    }

    /** Установление соединения по сети */
    abstract void connect() throws IOException;

    /** Разрыв соединения */
    abstract void close() throws IOException;

    /** Поток исходящих данных */
    abstract OutputStream getOutputStream() throws IOException;

    /** Поток входящих данных */
    abstract InputStream getInputStream() throws IOException;
}
