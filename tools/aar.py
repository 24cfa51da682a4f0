#!/usr/bin/env python3
"""Android build steps that plain Maven lacks (called by pom.xml in generate-sources).

1. Copies each AAR's classes (classes.jar, libs/*.jar) into target/classes, test-only AARs into
   target/test-classes; META-INF/*.kotlin_module files are renamed so none overwrites another.
2. Links the app's and the AARs' resources with aapt against Debian's framework-res.apk (API 29)
   into target/resources.ap_; library res is cleaned of what that aapt can't read.
3. Writes one R class per library package with aapt's final ids, compiled into target/classes
   (the app's own R is src/main/java/.../R.java).
4. Writes Robolectric's test_config.properties.
Usage: aar.py <main class path file> <test class path file>
"""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
T = "target"


def aars(cp_file):
    return [p for p in open(cp_file).read().strip().split(os.pathsep) if p.endswith(".aar")]


def copy_classes(aar, out):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for j in jars:
            tmp = os.path.join(T, "aar-tmp.jar")
            with open(tmp, "wb") as f:
                f.write(z.read(j))
            with zipfile.ZipFile(tmp) as cz:
                for e in cz.namelist():
                    if e.endswith("/") or e == "META-INF/MANIFEST.MF":
                        continue
                    dest = e
                    if e.startswith("META-INF/") and e.endswith(".kotlin_module"):
                        dest = "META-INF/%s_%s" % (name, os.path.basename(e))
                    path = os.path.join(out, dest)
                    os.makedirs(os.path.dirname(path), exist_ok=True)
                    with open(path, "wb") as f:
                        f.write(cz.read(e))
            os.remove(tmp)


def framework_attrs():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"spec resource 0x0101[0-9a-f]{4} android:attr/(\w+)", out))


def clean_res(aar, out, known, placeholders):
    """Extracts res/ of an AAR into out; returns False when it has none."""
    with zipfile.ZipFile(aar) as z:
        names = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
        for n in names:
            folder = n.split("/")[1]
            v = re.search(r"-v(\d+)$", folder)
            if v and int(v.group(1)) >= 30:
                continue
            data = z.read(n)
            if n.endswith(".xml"):
                text = data.decode("utf-8")
                text = re.sub(r"<id name=", '<item type="id" name=', text)
                unknown = lambda m: m.group(1) not in known

                def styleable_attr(m):
                    if not unknown(m):
                        return m.group(0)
                    placeholders.add(m.group(1))
                    return '<attr name="android_%s"/>' % m.group(1)
                text = re.sub(r'<attr name="android:(\w+)"\s*/>', styleable_attr, text)
                text = re.sub(r'<item name="android:(\w+)">[^<]*</item>',
                              lambda m: "" if unknown(m) else m.group(0), text)
                text = re.sub(r'\s android:(\w+)="[^"]*"', lambda m: "" if unknown(m) else m.group(0), text)
                data = text.encode("utf-8")
            path = os.path.join(out, n[4:])
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(data)
        return bool(names)


def symbols(text):
    """R.txt lines -> {(type, name): (java type, value)}."""
    table = {}
    for line in text.splitlines():
        m = re.match(r"(int(?:\[\])?) (\w+) (\w+) (.*)", line.strip())
        if m:
            table[(m.group(2), m.group(3))] = (m.group(1), m.group(4))
    return table


def write_r(package, entries, final, out):
    by_type = {}
    for key, (jtype, value) in entries.items():
        jtype, value = final.get(key, (jtype, value))
        by_type.setdefault(key[0], []).append("public static %s %s = %s;" % (jtype, key[1], value))
    body = "".join("public static final class %s {\n%s\n}\n" % (t, "\n".join(v)) for t, v in sorted(by_type.items()))
    path = os.path.join(out, package.replace(".", "/"), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write("package %s;\npublic final class R {\n%s}\n" % (package, body))
    return path


def main(main_cp, test_cp):
    main_aars, test_aars = aars(main_cp), aars(test_cp)
    for a in main_aars:
        copy_classes(a, os.path.join(T, "classes"))
    for a in test_aars:
        if a not in main_aars:
            copy_classes(a, os.path.join(T, "test-classes"))

    known, placeholders = framework_attrs(), set()
    res_root = os.path.join(T, "aar-res")
    shutil.rmtree(res_root, ignore_errors=True)
    res_dirs, libs = [], {}
    for a in main_aars:
        d = os.path.join(res_root, os.path.basename(a)[:-4])
        if clean_res(a, d, known, placeholders):
            res_dirs.append(d)
        with zipfile.ZipFile(a) as z:
            if "R.txt" in z.namelist():
                pkg = re.search(r'package="([\w.]+)"', z.read("AndroidManifest.xml").decode()).group(1)
                libs.setdefault(pkg, {}).update(symbols(z.read("R.txt").decode()))
    ph = os.path.join(res_root, "placeholders", "values")
    os.makedirs(ph)
    with open(os.path.join(ph, "attrs.xml"), "w") as f:
        f.write("<resources>%s</resources>\n" % "".join(
            '<attr name="android_%s" format="string"/>' % n for n in sorted(placeholders)))
    res_dirs.append(os.path.dirname(ph))

    gen = os.path.join(T, "aapt-gen")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "-S", "src/main/res"]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-J", gen, "-F", os.path.join(T, "resources.ap_"), "--output-text-symbols", gen]
    os.makedirs(gen, exist_ok=True)
    subprocess.run(cmd, check=True)

    final = symbols(open(os.path.join(gen, "R.txt")).read())
    rsrc = os.path.join(T, "lib-r")
    shutil.rmtree(rsrc, ignore_errors=True)
    files = [write_r(p, e, final, rsrc) for p, e in libs.items() if p != "de.lanrara.takecam"]
    subprocess.run(["javac", "-nowarn", "-d", os.path.join(T, "classes")] + files, check=True)

    cfg = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=de.lanrara.takecam\n"
                % (os.path.abspath("src/main/AndroidManifest.xml"), os.path.abspath(os.path.join(T, "resources.ap_"))))


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
