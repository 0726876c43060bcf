/*
 * Three constant tables indexed by resource id: paths and sizes are parallel, each with 233
 * entries for ids 0-232, so one id reads both, while fontIds is a separate table of font
 * selectors.
 */
package unnamed;

/**
 * Resource table by id: the class-path file of each resource (null where none) and, for the
 * resources read whole by ResourceLoader.readBytes, their exact byte size. The data build
 * (src/main/data/build.py) writes every file named here and pads the sized ones to that size.
 * fontIds are the font selectors that scene commands and TextPanel name; TextPanel keeps one font
 * per entry.
 */
public interface Drawable {
    /**
     * Each entry's position in this table is its resource id: /text.dat is at 177, /layout.dat at
     * 178 (the 64-byte data Layout.setData takes) and /snd200.wav at 200. Inserting or removing an
     * entry shifts every later id, so a new resource goes into a null slot or at the end, and
     * sizes must grow to the same length.
     */
    String[] paths = {
        null, "/img1.png", "/img2.png", "/img3.png", "/cars.dat", "/img5.png", "/img6.png", "/img7.png",
        "/img8.png", null, "/img10.png", "/img11.png", "/img12.png", "/img13.png", "/img14.png", null,
        "/img16.png", "/img17.png", "/img18.png", "/img19.png", null, "/img21.png", "/img22.png", "/img23.png",
        "/img24.png", null, "/img26.png", "/img27.png", "/img28.png", "/img29.png", null, "/img31.png",
        "/img32.png", "/img33.png", "/img34.png", null, "/img36.png", "/img37.png", "/img38.png", "/img39.png",
        null, "/img41.png", "/img42.png", "/img43.png", "/img44.png", null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, "/img66.png", "/img67.png", "/stages.dat", "/menus.dat", "/img70.png", "/img71.png",
        "/img72.png", null, "/img74.png", null, "/scenes.dat", "/img77.png", null, null,
        null, null, null, null, "/img84.png", "/img85.png", "/img86.png", "/img87.png",
        "/img88.png", "/img89.png", "/img90.png", "/img91.png", "/parts.dat", "/img93.png", "/img94.png", "/img95.png",
        "/img96.png", null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, "/img134.png", "/img135.png",
        "/img136.png", "/img137.png", "/img138.png", "/img139.png", "/img140.png", "/img141.png", "/img142.png", "/img143.png",
        "/paths.dat", null, "/tracks.dat", "/img147.png", "/upgrades.dat", "/img149.png", "/img150.png", null,
        null, null, null, null, null, null, null, null,
        "/img160.png", "/img161.png", "/img162.png", "/img163.png", "/img164.png", "/img165.png", "/img166.png", "/img167.png",
        "/img168.png", "/img169.png", null, null, null, null, null, null,
        null, "/text.dat", "/layout.dat", null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        "/snd200.wav", "/snd201.wav", null, null, null, null, null, null,
        null, null, null, null, null, null, null, "/img215.png",
        null, null, null, null, null, "/img221.png", "/img222.png", null,
        null, null, null, null, null, null, null, null,
        null,
    };
    /**
     * Parallel to paths, one entry per id, where 0 marks a resource that is not read whole by
     * size. Only 177 (65536 bytes) and 178 (64 bytes) are sized here, and each nonzero value has
     * to equal the padded file length that the data build writes for that id.
     */
    int[] sizes = {
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 65536, 64, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0,
    };

    /**
     * Selector n sits at entry n, so the five selectors are 0-4. Because TextPanel keeps one font
     * per entry, adding a selector here also adds one font there.
     */
    int[] fontIds = { 0, 1, 2, 3, 4 };
}
