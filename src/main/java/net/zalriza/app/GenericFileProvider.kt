package net.zalriza.app

import androidx.core.content.FileProvider

/*
    GenericFileProvider es una extensión de la clase FileProvider.
*/

class GenericFileProvider() : FileProvider() {}
