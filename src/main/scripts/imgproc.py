# Measures the drop (a dark band on a light background) in an image.
# Arguments: input_folder input_file output_folder debug roi
#   input_folder  folder of the image
#   input_file    image file name (drop.png, ...)
#   output_folder folder for reports (not used by this script)
#   debug         0, or a level above 0 to print the row profile
#   roi           xmin,ymin,xmax,ymax (maxima exclusive); an undefined ROI (-1,-1,-1,-1) or one
#                 not inside the image means the whole image
# Prints "RET: x y height" (x, y: centre of the drop; 0 0 0 when no drop is found) or
# "EXCEPT: message".
import os
import sys
from java.io import File
from javax.imageio import ImageIO

try:
    image = ImageIO.read(File(os.path.join(sys.argv[1], sys.argv[2])))
    if image is None:
        raise ValueError("Unreadable image file " + sys.argv[2])
    debug = int(sys.argv[4])
    w = image.getWidth()
    h = image.getHeight()
    xmin, ymin, xmax, ymax = [int(v) for v in sys.argv[5].split(",")]
    if xmin < 0 or ymin < 0 or xmax <= xmin or ymax <= ymin or xmax > w or ymax > h:
        xmin, ymin, xmax, ymax = 0, 0, w, h

    # Gray level of each row of the ROI, as the mean of its darkest twentieth: the narrow top and
    # bottom rows of a round drop count as drop, a few dark pixels of noise do not
    darkest = max(1, (xmax - xmin) / 20)
    profile = []
    for y in range(ymin, ymax):
        grays = sorted([((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114
                        for rgb in image.getRGB(xmin, y, xmax - xmin, 1, None, 0, xmax - xmin)])
        profile.append(sum(grays[:darkest]) / 1000.0 / darkest)
    if debug > 0:
        print("PROFILE: " + " ".join(["%.1f" % v for v in profile]))

    # The drop spans from the first to the last row darker than the middle gray level
    low = min(profile)
    high = max(profile)
    dark = [i for i in range(len(profile)) if profile[i] < (low + high) / 2]
    if high - low < 10 or not dark:
        print("RET: 0 0 0")
    else:
        first = dark[0]
        last = dark[-1] + 1
        print("RET: %d %d %d" % ((xmin + xmax) / 2, ymin + (first + last) / 2, last - first))
except:
    print("EXCEPT: %s" % sys.exc_info()[1])
