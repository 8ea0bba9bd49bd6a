#!/usr/bin/env python3
"""Android steps of the Maven build (run from the project root at generate-sources).

1. Unpacks each AAR of target/aars.txt into target/aar/<name>/ and its classes into target/classes.
2. Rewrites the unpacked resources that Debian's aapt (v1) cannot read.
3. Makes target/framework-sup.apk: the public framework resources of API 30-35 that the API 29
   framework-res.apk lacks, with their real ids from the android-all jar.
4. Packages the app's and the AARs' resources and assets into target/resources.ap_, writes the
   app's R and one R per library package with that library's own symbols.
"""
import glob
import os
import re
import shutil
import subprocess
import zipfile

TARGET = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.obdevia.pdfutilities'


def read_paths(name):
    with open(os.path.join(TARGET, name)) as fh:
        return [p for p in fh.read().strip().split(os.pathsep) if p]


def extract_jar(jar, classes):
    with zipfile.ZipFile(jar) as z:
        for entry in z.namelist():
            if entry.endswith('/') or entry.endswith('module-info.class'):
                continue
            if entry.startswith('META-INF/') and re.search(r'\.(SF|RSA|DSA|EC)$', entry):
                continue
            z.extract(entry, classes)


def fix_values(text):
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen\s+name="([^"]+)"\s*>([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)

    def styleable(match):
        seen = set()
        out = []
        for line in match.group(0).split('\n'):
            attr = re.search(r'<attr\b[^>]*\bname="([^"]+)"[^>]*/>', line)
            if attr:
                if attr.group(1) in seen:
                    continue
                seen.add(attr.group(1))
                if attr.group(1).startswith('android:'):
                    line = re.sub(r'\s+format="[^"]*"', '', line)
            out.append(line)
        return '\n'.join(out)

    return re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>', styleable, text, flags=re.S)


def fix_resources(res):
    """Rewrites one unpacked res folder in place for aapt v1."""
    macros = {}
    values = glob.glob(os.path.join(res, 'values*', '*.xml'))
    for path in values:
        with open(path, encoding='utf-8') as fh:
            for name, body in re.findall(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', fh.read(), flags=re.S):
                macros[name] = body.strip()
    for path in glob.glob(os.path.join(res, '*', '*.xml')):
        with open(path, encoding='utf-8') as fh:
            text = fh.read()
        new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], text)
        if path in values:
            new = re.sub(r'\s*<macro\s+name="[^"]+"\s*>.*?</macro>', '', new, flags=re.S)
            new = fix_values(new)
        else:
            new = re.sub(r'"@id/', '"@+id/', new)
        if new != text:
            with open(path, 'w', encoding='utf-8') as fh:
                fh.write(new)


def unpack(aar):
    dest = os.path.join(TARGET, 'aar', os.path.basename(aar)[:-4])
    done = os.path.join(dest, '.done')
    if not os.path.exists(done):
        shutil.rmtree(dest, ignore_errors=True)
        zipfile.ZipFile(aar).extractall(dest)
        if os.path.isdir(os.path.join(dest, 'res')):
            fix_resources(os.path.join(dest, 'res'))
        open(done, 'w').close()
    classes = os.path.join(TARGET, 'classes')
    marker = os.path.join(classes, 'META-INF', 'aar', os.path.basename(aar))
    if not os.path.exists(marker):
        for jar in [os.path.join(dest, 'classes.jar')] + sorted(glob.glob(os.path.join(dest, 'libs', '*.jar'))):
            if os.path.exists(jar):
                extract_jar(jar, classes)
        os.makedirs(os.path.dirname(marker), exist_ok=True)
        open(marker, 'w').close()
    return dest


SUP_TYPES = {
    'attr': '<attr name="{0}"/>',
    'color': '<color name="{0}">#00000000</color>',
    'dimen': '<dimen name="{0}">0dp</dimen>',
    'id': '<item type="id" name="{0}"/>',
    'string': '<string name="{0}"></string>',
    'integer': '<integer name="{0}">0</integer>',
    'bool': '<bool name="{0}">false</bool>',
    'style': '<style name="{0}"/>',
}


def framework_sup(android_jar):
    """Declares the API 30-35 public framework resources for aapt's -I (cached in target)."""
    apk = os.path.join(TARGET, 'framework-sup.apk')
    if os.path.exists(apk):
        return apk
    dump = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    known = set(re.findall(r'android:(\w+/[\w.]+):', dump))
    classes = ['android.R$' + t for t in SUP_TYPES]
    javap = subprocess.run(['javap', '-constants', '-cp', android_jar] + classes,
                           capture_output=True, text=True, check=True).stdout
    lines = []
    kind = None
    for line in javap.split('\n'):
        head = re.search(r'class android\.R\$(\w+)', line)
        if head:
            kind = head.group(1)
            continue
        field = re.search(r'public static final int (\w+) = (-?\d+);', line)
        if not field or kind not in SUP_TYPES:
            continue
        name = field.group(1).replace('_', '.') if kind == 'style' else field.group(1)
        if kind + '/' + name in known:
            continue
        ident = int(field.group(2)) & 0xffffffff
        lines.append(SUP_TYPES[kind].format(name))
        lines.append('<public type="%s" name="%s" id="0x%08x"/>' % (kind, name, ident))
    res = os.path.join(TARGET, 'framework-sup', 'res', 'values')
    os.makedirs(res, exist_ok=True)
    with open(os.path.join(res, 'public.xml'), 'w') as fh:
        fh.write('<resources>\n' + '\n'.join(lines) + '\n</resources>\n')
    manifest = os.path.join(TARGET, 'framework-sup', 'AndroidManifest.xml')
    with open(manifest, 'w') as fh:
        fh.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    subprocess.run(['aapt', 'package', '-f', '-x', '-M', manifest, '-S', os.path.dirname(res), '-F', apk],
                   check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    return apk


def read_symbols(path):
    """R.txt lines as {(type, name): (javatype, value)}."""
    symbols = {}
    with open(path) as fh:
        for line in fh:
            parts = line.strip().split(' ', 3)
            if len(parts) == 4:
                symbols[(parts[1], parts[2])] = (parts[0], parts[3])
    return symbols


def write_library_r(package, keys, symbols, out):
    types = {}
    for kind, name in keys:
        if (kind, name) in symbols:
            types.setdefault(kind, []).append(name)
    body = ['package %s;' % package, '', 'public final class R {']
    for kind in sorted(types):
        body.append('  public static final class %s {' % kind)
        for name in sorted(set(types[kind])):
            javatype, value = symbols[(kind, name)]
            body.append('    public static %s %s = %s;' % (javatype, name, value))
        body.append('  }')
    body.append('}')
    folder = os.path.join(out, *package.split('.'))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'R.java'), 'w') as fh:
        fh.write('\n'.join(body) + '\n')


def main():
    android_jar = read_paths('android-all.txt')[0]
    libraries = [unpack(aar) for aar in read_paths('aars.txt')]

    assets = os.path.join(TARGET, 'assets')
    shutil.rmtree(assets, ignore_errors=True)
    for source in ['src/main/assets'] + [os.path.join(lib, 'assets') for lib in libraries]:
        if os.path.isdir(source):
            shutil.copytree(source, assets, dirs_exist_ok=True)
    os.makedirs(assets, exist_ok=True)

    out = os.path.join(TARGET, 'generated-sources', 'r')
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(out)
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res']
    for lib in libraries:
        if os.path.isdir(os.path.join(lib, 'res')):
            command += ['-S', os.path.join(lib, 'res')]
    command += ['-A', assets, '-I', FRAMEWORK, '-I', framework_sup(android_jar), '-J', out,
                '--output-text-symbols', TARGET, '-F', os.path.join(TARGET, 'resources.ap_')]
    run = subprocess.run(command, capture_output=True, text=True)
    errors = [l for l in run.stderr.split('\n') if l and 'beyond type entryCount' not in l]
    if run.returncode != 0:
        raise SystemExit('aapt failed:\n' + '\n'.join(errors[-60:]))

    symbols = read_symbols(os.path.join(TARGET, 'R.txt'))
    by_package = {}
    for lib in libraries:
        r_txt = os.path.join(lib, 'R.txt')
        if not os.path.exists(r_txt) or os.path.getsize(r_txt) == 0:
            continue
        with open(os.path.join(lib, 'AndroidManifest.xml'), encoding='utf-8') as fh:
            package = re.search(r'package="([^"]+)"', fh.read()).group(1)
        if package != APP_PACKAGE:
            by_package.setdefault(package, set()).update(read_symbols(r_txt).keys())
    for package, keys in by_package.items():
        write_library_r(package, keys, symbols, out)


if __name__ == '__main__':
    main()
