/*
 * Stand-in for the printer SDK's native image library image_icod, which can't be had here.
 * SCKPrinterPlugin.load() loads it by name, but no Java in this project declares a native method
 * bound to it (PrinterAPI makes its raster data in Java), so it holds no functions.
 */
