package nextword;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Builds the flat tables (.bin) that NextWord maps from the text tables beside them:
 * nwp-L.tsv to nwp-L.bin, gap-L.tsv to gap-L.bin, groups-L.tsv with pat-L.tsv to pat-L.bin.
 * Run: java -cp target/classes:target/test-classes nextword.BuildTables src/main/assets/nextword
 */
public final class BuildTables {

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "src/main/assets/nextword");
        for (File f : dir.listFiles()) {
            String name = f.getName();
            if (!name.endsWith(".tsv")) continue;
            String out = name.replace(".tsv", ".bin");
            NextWordRules.Flat.Writer table;
            try (InputStream in = new FileInputStream(f)) {
                if (name.startsWith("nwp-")) {
                    table = NextWordRules.table(in);
                } else if (name.startsWith("gap-")) {
                    table = GapTriples.table(in);
                } else if (name.startsWith("pat-")) {
                    try (InputStream groups = new FileInputStream(new File(dir, name.replace("pat-", "groups-")))) {
                        table = WordGroups.table(groups, in);
                    }
                } else {
                    continue;
                }
            }
            Files.write(new File(dir, out).toPath(), table.toBytes());
            System.out.println(out);
        }
    }
}
