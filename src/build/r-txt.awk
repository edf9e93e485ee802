# Turns an AAR's R.txt ("int TYPE NAME VALUE" or "int[] TYPE NAME { V, ... }", grouped by type)
# into the R class of androidx.appcompat: a nested class per type, non-final fields.
BEGIN { print "package androidx.appcompat;\npublic final class R {" }
$2 != type { if (type != "") print "  }"; type = $2; print "  public static final class " type " {" }
$1 == "int" { print "    public static int " $3 " = " $4 ";" }
$1 == "int[]" { v = $0; sub(/^[^{]*\{/, "", v); sub(/\}.*$/, "", v); print "    public static int[] " $3 " = {" v "};" }
END { if (type != "") print "  }"; print "}" }
