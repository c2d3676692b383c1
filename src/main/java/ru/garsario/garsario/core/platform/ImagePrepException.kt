package ru.garsario.garsario.core.platform

import java.io.IOException

/** Картинка, которую не удалось подготовить, — с внятным для пользователя текстом. */
class ImagePrepException(message: String) : IOException(message)
